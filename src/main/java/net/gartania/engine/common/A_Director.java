/*
 * Empty abstract base type with no members; subclasses add all behaviour.
 */
package net.gartania.engine.common;

public abstract class A_Director {
}
