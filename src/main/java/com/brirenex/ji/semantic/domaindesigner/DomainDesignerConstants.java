package com.brirenex.ji.semantic.domaindesigner;

/**
 * Constants shared by the domain designer classes (none that this code reads yet).
 */
public interface DomainDesignerConstants {
}
