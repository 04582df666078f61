/*
 * Empty class that declares no fields, constructors or methods.
 */
package org.op.video.project;

public class Transition {

}
