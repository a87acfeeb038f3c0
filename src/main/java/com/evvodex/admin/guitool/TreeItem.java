package com.evvodex.admin.guitool;

import app.kernel.AddChildListener;

/**
 * A tree item that also watches an entity: when a child is added to that entity, the entity
 * gets this item as its user data, so the table models can hang the child's item below it.
 */
public interface TreeItem extends TreeNodeItem, AddChildListener {
}
