package com.brirenex.ji.engine;

/**
 * Stand-in for the host server's ProEngineService, its engine interface (the server is not part of this program): only the members this code calls (none).
 */
public interface ProEngineService {
}
