/*
 * Stand-in for the com.renvevio.pom.config settings library: only the members this project calls.
 */
package com.renvevio.pom.config;

/**
 * Base of the classes that hold static PropKey fields.
 */
public abstract class PropClass {
}
