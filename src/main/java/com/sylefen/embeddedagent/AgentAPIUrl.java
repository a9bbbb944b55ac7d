/*
 * Declares an empty final class with no fields or methods.
 */
package com.sylefen.embeddedagent;

public final class AgentAPIUrl {
}
