// Stand-in for the host type com.atlassian.sal.api.message.Message: an i18n key with arguments.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {
    String getKey();

    Serializable[] getArguments();
}
