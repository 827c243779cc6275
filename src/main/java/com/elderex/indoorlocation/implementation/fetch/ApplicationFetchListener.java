/*
 * Callbacks for a fetch: the total map count, the parsed application, each finished map's uuid,
 * and error messages.
 */
package com.elderex.indoorlocation.implementation.fetch;

import com.elderex.indoorlocation.implementation.content.resource.Application;

public interface ApplicationFetchListener {

	void onMapCount(int mapCount);
    void onApplicationLoaded(Application application);
	void onMapLoaded(String mapUuid);
	void error(String message);

}
