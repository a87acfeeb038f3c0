package com.evvodex.admin;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * The filter XmlConfigStore reads its document through; it passes every event on unchanged.
 */
class ConfigXmlFilter extends XMLFilterImpl
{
}
