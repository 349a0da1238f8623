// Stand-in for the host type com.atlassian.renderer.v2.macro.WysiwygBodyType: how the editor shows a macro body.
package com.atlassian.renderer.v2.macro;

public enum WysiwygBodyType {
    WIKI_MARKUP, PREFORMAT
}
