/*
 * Maps friendly paths of the form public/SPACE/TITLE onto the released-view action. handles
 * decides whether a path fits, and getPath splits it and fills the spaceKey and title placeholders
 * of the template URL.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.servlet.simpledisplay.ConvertedPath;
import com.atlassian.confluence.servlet.simpledisplay.DefaultVelocityEngineResolver;
import com.atlassian.confluence.servlet.simpledisplay.PathConverter;
import com.atlassian.confluence.servlet.simpledisplay.VelocityEngineResolver;

import java.util.StringTokenizer;

public class ReleasedViewPathConverter implements PathConverter
{

    protected VelocityEngineResolver resolver = new DefaultVelocityEngineResolver();
    private static final String DISPLAY_PAGE_PATH = "/pages/releaseview.action?spaceKey=${spaceKey}&title=${title}";


    public boolean handles(String path)
    {
        // StringTokenizer skips empty tokens, so "public/DOC/Home" and "public//DOC/Home/" both
        // count three tokens.
        return path.startsWith("public/") && new StringTokenizer(path, "/").countTokens() == 3;
    }



    public ConvertedPath getPath(String path)
    {
        StringTokenizer st = new StringTokenizer(path, "/");
        // Drops the leading "public" token; handles has already guaranteed that two more tokens
        // follow.
        st.nextToken();
        String spaceKey = st.nextToken();
        String pageTitle = st.nextToken();

        ConvertedPath convertedPath = new ConvertedPath(DISPLAY_PAGE_PATH, resolver);

        convertedPath.addParameter("spaceKey", spaceKey);
        convertedPath.addParameter("title", pageTitle);

        return convertedPath;
    }

}
