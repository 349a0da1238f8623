/*
 * Builds a tree of wiki-markup macros and renders it as text. Callers create a macro by name,
 * chain addParameter, setBody and addMacro calls, then call toString. Rendering writes
 * "{name:key=value|value}", then nested macros indented one level deeper, then the body, and
 * finally a closing "{name}" when the macro has a body. getParameters hands the stored parameters
 * to ParsedParameters, which reads keys with "@" markers and values with "!", "&", "<" or ">"
 * prefixes.
 */
package com.brineren.confluence.workflowcontainer.model;

import com.atlassian.core.util.PairType;
import com.opensymphony.util.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings ( { "unchecked", "rawtypes" } )
public class SerializableMacro {
    // Indent for each nesting depth; getIndent clamps any depth above 6 to the last entry.
    private static final String[] INDENTS = { "", "    ", "        ", "            ", "                ", "                     ", "                         " };
    private String name;
    private int depth;
    private List<PairType> parameters;

    @SuppressWarnings("PMD.UnusedPrivateField") // because hasBody is misdiagnosed
    boolean hasBody;

    @SuppressWarnings("PMD.UnusedPrivateField") // because bodyPreformatted is misdiagnosed
    boolean bodyPreformatted;

    private List<SerializableMacro> insideMacros;
    private String body;

    /**
     * Simple tool to store heavy-structured and nested macros. If you have a macro with simple param and simple body,
     * you may prefer to craft the String directly.
     */
    public SerializableMacro () {
        this ( "dummy" );
    }

    public SerializableMacro ( String name ) {
        this.name = name;
        this.depth = 0;
        this.parameters = new ArrayList ();
        this.insideMacros = new ArrayList ();
    }

    public SerializableMacro ( String name, boolean hasBody ) {
        this ( name );
        this.hasBody = hasBody;
    }

    // A null body leaves hasBody as it was, so passing null does not remove a closing tag.
    public SerializableMacro setBody ( String body ) {
        if ( body != null ) {
            hasBody = true;
        }
        this.body = body;
        return this;
    }

    public SerializableMacro addMacro ( SerializableMacro macro ) {
        if ( macro == null ) return this;
        hasBody = true;
        insideMacros.add ( macro );
        return this;
    }

    public SerializableMacro addParameter ( Object value ) {
        addParameter ( (String) null, value );
        return this;
    }

    // Null values, and values whose text TextUtils.stringSet rejects, such as an empty string, are
    // dropped silently. A null key gives a positional parameter written without "key=". Duplicate
    // keys are all kept.
    public SerializableMacro addParameter ( String key, Object value ) {
        if ( value != null ) {
            if ( TextUtils.stringSet ( value.toString () ) ) {
                parameters.add ( new PairType ( key, value.toString () ) );
            }
        }
        return this;
    }

    // Only the first element of the key array is used.
    public SerializableMacro addParameter ( String key[], Object value ) {
        addParameter ( key[0], value );
        return this;
    }

    public SerializableMacro addParameters ( Map<String, String> parameters ) {
        for ( Map.Entry<String, String> parameter : parameters.entrySet () ) {
            addParameter ( parameter.getKey (), parameter.getValue () );
        }
        return this;
    }

    public String getParameterValue ( String parameterKey ) {
        if ( parameters != null ) {
            for ( PairType parameter : parameters ) {
                if ( parameter.getKey () != null && ( (String) parameter.getKey () ).equals ( parameterKey ) ) {
                    // Returns the first stored parameter with this key, in insertion order.
                    return parameter.getValue ().toString();
                }
            }
        }
        return null;
    }

    @Override
    public String toString () {
        String indent = getIndent ( depth );
        StringBuffer sb = new StringBuffer ();
        // Example: name "panel" with parameters (title, X) and (null, a) gives
        // "{panel:title=X|a}"; the first separator is ":" and later ones are "|".
        sb.append ( indent ).append ( '{' ).append ( name );
        String separator = ":";
        for ( PairType parameter : parameters ) {
            Serializable key = parameter.getKey ();
            String value = (String) parameter.getValue ();
            sb.append ( separator );
            if ( key != null ) {
                sb.append ( key ).append ( "=" );
            }
            sb.append ( value );
            separator = "|";
        }
        sb.append ( "}" );

        if ( !bodyPreformatted ) {
            sb.append ( "\n" );
        }

        for ( SerializableMacro insideMacro : insideMacros ) {
            // A child's depth is assigned only while its parent renders it, so nested indentation
            // follows the parent's depth at that moment.
            insideMacro.depth = depth + 1;
            sb.append ( insideMacro );
        }

        if ( body != null ) {
            if ( bodyPreformatted ) {
                sb.append ( body );
            } else {
                // Each body line is trimmed and re-indented one level deeper; at depth 0 the body
                // "a\n  b" becomes "    a\n    b\n".
                String bodyIndent = getIndent ( depth + 1 );
                String[] lines = body.split ( "\n" );
                for ( String line : lines ) {
                    sb.append ( bodyIndent ).append ( line.trim () ).append ( "\n" );
                }
            }
        }

        if ( hasBody ) {
            if ( !bodyPreformatted ) {
                sb.append ( indent );
            }
            sb.append ( "{" ).append ( name ).append ( "}\n" );
        }

        return sb.toString ();
    }

    private String getIndent ( int depth ) {
        if ( depth >= INDENTS.length ) {
            depth = INDENTS.length - 1;
        }
        return INDENTS[depth];
    }

    public boolean isBodyPreformatted () {
        return bodyPreformatted;
    }

    public void setBodyPreformatted ( boolean bodyPreformatted ) {
        this.bodyPreformatted = bodyPreformatted;
    }
    
    public ParsedParameters getParameters() {
    	return new ParsedParameters( parameters );
    }
    
    public static class ParsedParameters {
        Map<String,String> params;
        
        public String value;
    	
    	public boolean not;
    	
    	public boolean all;
    	
    	public boolean greaterThan;
    	
    	public boolean lessThan;
    	
    	public String metadataName;

    	public ParsedParameters( List<PairType> parameters ) {
    		params = new HashMap(parameters.size());
    		for( PairType parameter : parameters ) {
    			String key = (String)parameter.getKey();
    			// A key "@status@" is stored as "@status" and sets metadataName to "status";
    			// "@status" gives the same result. If several keys start with "@", the last one
    			// wins.
    			if( key.startsWith( "@" )) {
    				if ( key.endsWith( "@" )) {
    					key = key.substring(0, key.length()-1);
    				}
    				
    				metadataName = key.substring( 1 );
    			}
    			
    			// A later parameter with the same key replaces an earlier one, unlike
    			// getParameterValue, which returns the first.
    			params.put( key, (String)parameter.getValue() );	
    		}
    	}
    	
    	public boolean has( String key ) {
    		// Resets and then fills the public flag fields and value, so they describe only the
    		// most recent lookup.
    		this.not = this.all = this.greaterThan = this.lessThan = false;
    		
    		String candidate = this.params.get( key );
    		this.value = candidate;
    		if ( candidate == null ) {
    			return false;
    		}
    		
			// Example: "!>5" gives not=true, greaterThan=true and value "5", while "&x" gives
			// all=true and value "x". Only one of "!" or "&" is stripped.
			if( this.value.startsWith( "!" )) {
    			this.value = this.value.substring( 1 );
				this.not = true;
    		} else if ( this.value.startsWith( "&" )) {
    			this.all = true;
    			this.value = this.value.substring( 1 );
    		}
    		
			// The true/false check sees the value after the prefix is removed, so "!false" leaves
			// not=true and "!true" ends with not=false.
			if ( this.value.equalsIgnoreCase( "true" )) { 
    			this.not = false; // a value of "true" clears the negation
    		} else if ( this.value.equalsIgnoreCase( "false" )) {
    			this.not = true; // a value of "false" negates
    		}
    		
    		// simple parsing for comparison checks: <, > 
			if ( this.value.startsWith( "<" )) {
				this.lessThan = true;
				this.value = this.value.substring( 1 );
			} else if ( this.value.startsWith( ">" )) {
				this.greaterThan = true;
				this.value = this.value.substring( 1 );
			}
			
    		return true;
    	}
    	
    	public boolean isMetadata() {
    		// Looks up the stored "@" plus metadataName key through has, so it also sets value and
    		// the flags for that parameter.
    		return this.metadataName != null && this.has("@" + this.metadataName );
    	}
    	
    	public String toString() {
    		return params.toString();
    	}
    }
}
