// Stand-in for the host type com.atlassian.renderer.TokenType: how a macro's output sits in the page.
package com.atlassian.renderer;

public enum TokenType {
    INLINE, BLOCK, INLINE_BLOCK
}
