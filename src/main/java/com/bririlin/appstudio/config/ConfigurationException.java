package com.bririlin.appstudio.config;

import com.bririlin.appstudio.AppStudioRuntimeException;

/**
 * Thrown when an application configuration cannot be parsed. Unchecked, as
 * some callers let it pass straight through.
 */
public class ConfigurationException extends AppStudioRuntimeException {

    public ConfigurationException(Throwable throwable) {
        super(throwable);
    }
}
