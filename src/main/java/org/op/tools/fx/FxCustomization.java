/*
 * Public class with no members; it holds no state and has no behaviour.
 */
package org.op.tools.fx;

public class FxCustomization {

}
