package com.e1c.chassis.app.instance.api;

import java.nio.file.Path;

/**
 * Stand-in for the maker's application instance: where the instance keeps its data.
 */
public interface IInstance {

	Path getDataDirectory();
}
