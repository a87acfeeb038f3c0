/*
 * Serializable type with no fields, so an instance carries nothing beyond its type.
 */
package com.evvodex.advisory.protocol;

import java.io.Serializable;

public class AdvisoryMarker implements Serializable {

    public AdvisoryMarker() {

    }

}
