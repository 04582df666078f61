/*
 * Map key for PropertyBinding pairing an Fx property with an Np property: two pairs are equal only
 * when both hold the very same two objects, and the hash code is the sum of the two objects' hash
 * codes.
 */
package org.op.tools.fx;

import javafx.beans.property.Property;

import org.op.tools.properties.NpProperty;

/**
 * Used by PropertyBinding
 *
 */
@SuppressWarnings("javadoc")
class PropertyPair {

    final Property fxProp;
    final NpProperty npProp;

    public PropertyPair(Property fxProp, NpProperty npProp) {
        super();
        this.fxProp = fxProp;
        this.npProp = npProp;
    }

    @Override
    public boolean equals(Object obj) {
        PropertyPair ppobj = (PropertyPair) obj;
        return this.fxProp == ppobj.fxProp  && this.npProp == ppobj.npProp;
    }

    @Override
    public int hashCode() {
        return fxProp.hashCode() + npProp.hashCode();
    }
}
