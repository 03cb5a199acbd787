/*
 * Serves as the entry point: it builds one connection per settings map and owns the single message
 * factory the driver uses to build every ErrorException from keyed texts.
 */
package com.alvetor.jdbc.common.core;

import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The class the host loads: it opens connections from their settings, and holds the driver's
 * messages.
 */
public class ULDriver {

    /**
     * Shared by every class that reports an error; creating it loads the message bundle once, when
     * ULDriver is initialized.
     */
    public static final ULMessages s_ULMessages = new ULMessages();

    /**
     * Opens a connection with the given settings (see ULConnection).
     */
    public ULConnection connect(Map<String, String> settings) throws ErrorException {
        return new ULConnection(settings);
    }

    /**
     * Builds exceptions from the texts of ULMessages.properties, filled with their parameters.
     */
    public static class ULMessages {
        private final ResourceBundle m_messages = ResourceBundle.getBundle("com.alvetor.jdbc.common.exceptions.ULMessages");

        public ErrorException createGeneralException(String key) {
            return createGeneralException(key, new String[0]);
        }

        public ErrorException createGeneralException(String key, String param) {
            return createGeneralException(key, new String[]{param});
        }

        public ErrorException createGeneralException(String key, String[] params) {
            // MessageFormat puts params into the {0}, {1} and later slots; a key missing from the
            // bundle throws MissingResourceException.
            return new ErrorException(MessageFormat.format(m_messages.getString(key), (Object[]) params));
        }
    }
}
