/*
 * Defines the fixed palette of color schemes used to style table header and body cells. The one
 * instance built from SCHEMES indexes the schemes by name, links them in a ring through next, and
 * keeps a separate array of the schemes that are not deprecated. Lookups by name fall back to the
 * default scheme, and the hidden scheme can be reached only by name. Static fields initialize in
 * textual order, which decides both the scheme names and the value of the counter.
 */
package com.brineren.confluence.adhoclists.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Color definitions
 * 
 */
public class Styles {
	/**
	 * Its name is empty and it is never put into schemesMap; getScheme returns it for any name
	 * that is not found.
	 */
	private static final Scheme DEFAULT_SCHEME = new Scheme("","#69808d", "#eaefee", "#e2e8e7", Contrast.NORMAL);
	/**
	 * Added only to schemesMap, so it appears in neither styles, the ring nor the active list.
	 */
	private static final Scheme HIDDEN_SCHEME = new Scheme("hiddenstyle","","","",Contrast.NORMAL);
	
	/**
	 * Position decides the name: entry i gets "s" plus i padded to three digits, so index 17
	 * becomes "s017". Inserting an entry renames every entry after it. Entries passed true (17 and
	 * 21 to 24) are deprecated.
	 */
	private final static Scheme[] SCHEMES = { 
			new Scheme("#4d4d4d", "#e6e6e6", "#cccccc", Contrast.NORMAL), // 0
			new Scheme("#f2600f", "#f2ddd6", "#efb69a", Contrast.NORMAL), // 1
			new Scheme("#c1272d", "#f4dfe3", "#e2a6af", Contrast.NORMAL), // 2
			new Scheme("#8cc63f", "#d5ddc7", "#becca6", Contrast.NORMAL), // 3
			new Scheme("#0bb1dd", "#c7e6ea", "#b3e1e8", Contrast.NORMAL), // 4
			new Scheme("#c9c965", "#e2e0d3", "#dddac3", Contrast.NORMAL), // 5
			new Scheme("#6b635c", "#eae6e4", "#ccc7c2", Contrast.NORMAL), // 6
			new Scheme("#c9d912", "#efeee8", "#e0ded7", Contrast.NORMAL), // 7
			new Scheme("#ee2a7b", "#f7edf3", "#eadfe5", Contrast.NORMAL), // 8
			new Scheme("#754a54", "#eae6e4", "#dddad7", Contrast.NORMAL), // 9
			new Scheme("#b8e2df", "#eaefee", "#e2e8e7", Contrast.NORMAL), // 10
			new Scheme("#69808d", "#eaefee", "#e2e8e7", Contrast.NORMAL), // 11
			new Scheme("#bbbbbb",	"#f0f0f0", "#e3e3e3", Contrast.NORMAL), // 12
			new Scheme("#ff0000",	"#ededed", "#dbdbdb", Contrast.NORMAL), // 13
			new Scheme("#f4ee19", "#ededed", "#dbdbdb", Contrast.DARK), // 14
			new Scheme("#088408", "#ededed", "#dbdbdb", Contrast.NORMAL), // 15
			new Scheme("#6699cc", "#d9e6f2", "#b3cce6", Contrast.NORMAL), // 16
			new Scheme("#ffde8e", "#ffffdb", "#ffffc2", Contrast.DARK, true), // 17
			new Scheme("#75c79e", "#cefcdd", "#b6fbcc", Contrast.DARK), // 18
			new Scheme("#f69297", "#ffe5e6", "#ffcccd", Contrast.MEDIUM), // 19
			new Scheme("#8db0d6", "#d8e4f1", "#c5d7ea", Contrast.MEDIUM), // 20
			new Scheme("#ffc280", "#fff3e6", "#ffe4c7", Contrast.MEDIUM, true), // 21
			new Scheme("#99ff80", "#ebffe6", "#d6ffcd", Contrast.MEDIUM, true), // 22
			new Scheme("#c280ff", "#f3e6ff", "#e7ceff", Contrast.MEDIUM, true), // 23
			new Scheme("#ff808f", "#ffe6e9", "#ffd0d6", Contrast.MEDIUM, true), // 24
			new Scheme("#4375a6", "#f2f0f0", "#d7e5f3", Contrast.NORMAL), // 25
			new Scheme("#14892c", "#f2f0f0", "#89c495", Contrast.NORMAL), // 26
			new Scheme("#ffd351", "#f2f0f0", "#ffe9a8", Contrast.DARK), // 27
			new Scheme("#815b3a", "#f2f0f0", "#e3e3e2", Contrast.NORMAL), // 28
			new Scheme("#d04437", "#f2f0f0", "#e3e3e2", Contrast.NORMAL), // 29
			new Scheme("#707070", "#f2f0f0", "#e3e3e2", Contrast.NORMAL), // 30
			new Scheme("#4a6785", "#f2f0f0", "#e3e3e2", Contrast.NORMAL), // 31
			new Scheme("#33567a", "#f2f0f0", "#e3e3e2", Contrast.NORMAL), // 32
			new Scheme("#f4a019", "#f2f0f0", "#e3e3e2", Contrast.NORMAL), // 33
			new Scheme("#2c77bf", "#f2f0f0", "#e3e3e2", Contrast.NORMAL) // 34
	};
	/**
	 * Must be declared after SCHEMES, because an earlier initializer would pass null and the
	 * constructor would fail on schemes.length.
	 */
	private final static Styles INSTANCE = new Styles(SCHEMES);
	
	private String[] styles;
	private Scheme[] schemes;
	private Scheme[] activeSchemes;
	private Map<String,Scheme> schemesMap;
	
	/**
	 * A first pass fills styles and schemesMap, links each scheme to the next one and counts the
	 * non-deprecated ones; a second pass copies those into activeSchemes. An empty array would
	 * leave previous null at the ring step.
	 */
	private Styles (Scheme[] schemes) {
		this.schemes = schemes;
		styles = new String[schemes.length];
		schemesMap = new HashMap<>(schemes.length);
		
		int ix = 0;
		Scheme previous = null;
		int active = 0;
		for (Scheme s: schemes) {
			styles[ix++] = s.name;
			// A repeated name would overwrite the earlier entry in the map.
			schemesMap.put(s.name,s);
			if (previous != null)
				previous.next = s;
			previous = s;
			if (!s.deprecated)
				active++;
		}
		
		// set the last one's next to the first one, creating a ring
		previous.next = schemes[0];
		
		// put the Hidden scheme
		schemesMap.put(HIDDEN_SCHEME.getName(),HIDDEN_SCHEME);
		
		// With 35 schemes and 5 deprecated, this array holds 30.
		activeSchemes = new Scheme[active];
		ix = 0;
		for (Scheme s: schemes) 
			if (!s.deprecated) 
				activeSchemes[ix++] = s;
		
		
	}
	
	public String[] getStyles() {
		return styles;
	}
	
	public Scheme[] getSchemes() {
		return schemes;
	}
	
	public Scheme[] getActiveSchemes() {
		return activeSchemes;
	}
	
	public Scheme getDefaultScheme() {
		return DEFAULT_SCHEME;
	}
	
	public Scheme getScheme(String name) {
		Scheme scheme = schemesMap.get(name);
		// An unknown name or a null name both end up with DEFAULT_SCHEME.
		if (scheme == null) {
			scheme = DEFAULT_SCHEME;
		}
		return scheme;
	}
	
	public static Styles getInstance() {
		return INSTANCE;
	}
	
	public static String getCompositeStyle (String style) {
		// For example "s014" gives "s014 contrast_dark", and an unknown name gives "".
		return INSTANCE.getScheme(style).getCompositeStyle();
	}
	
	public static String getStyle (int i) {
		// The modulo wraps the index, so 35 gives "s000" and 37 gives "s002". i must be
		// non-negative, because Java's % keeps the sign and -1 would throw.
		return INSTANCE.getStyles()[i % INSTANCE.getStyles().length];
	}
	
	/**
	 * This initializer runs after SCHEMES is built, so the palette takes s000 to s034 and the
	 * counter then goes back to 0. A Scheme created later through the unnamed constructors starts
	 * again at "s000".
	 */
	private static int COUNT = 0;
	
	/**
	 * toString returns the CSS class name, which is empty for NORMAL.
	 */
	public static enum Contrast {
		NORMAL (""), MEDIUM("contrast_medium"), DARK ("contrast_dark");
		
		String className;
		
		private Contrast (String className) {
			this.className = className;
		}
		
		@Override
		public String toString() {
			return className;
		}
	}
	
	/**
	 * Scheme of colors used to style header and body cells
	 */
	public static class Scheme {
		String name;
		String headerBackground;
		String bodyBackground;
		String focusBodyBackground;
		Contrast contrast;
		String compositeStyle;
		// pointer to the next style
		Scheme next;
		// whether the scheme is deprecated. Used to list non deprecated styles
		boolean deprecated;
		
		public Scheme(String name, String headerBackground, String bodyBackground, String focusBodyBackground, Contrast contrast) {
			super();
			this.name = name;
			this.headerBackground = headerBackground;
			this.bodyBackground = bodyBackground;
			this.focusBodyBackground = focusBodyBackground;
			this.contrast = contrast;
			// For example, s019 with MEDIUM gives "s019 contrast_medium", while NORMAL gives just
			// the name.
			if (contrast == Contrast.NORMAL)
				this.compositeStyle = name;
			else
				this.compositeStyle = name + " " + contrast;
		}
		
		public Scheme(String headerBackground, String bodyBackground, String focusBodyBackground, Contrast contrast) {
			this(String.format("s%03d", COUNT++),headerBackground,bodyBackground,focusBodyBackground,contrast);
		}
		
		public Scheme(String headerBackground, String bodyBackground, String focusBodyBackground, Contrast contrast, boolean deprecated) {
			this(String.format("s%03d", COUNT++),headerBackground,bodyBackground,focusBodyBackground,contrast);
			// Set after the delegating constructor returns, so deprecation leaves name and
			// compositeStyle unchanged.
			this.deprecated = deprecated;
		}
		
		public String getName() {
			return name;
		}

		public String getHeaderBackground() {
			return headerBackground;
		}

		public String getBodyBackground() {
			return bodyBackground;
		}

		public String getFocusBodyBackground() {
			return focusBodyBackground;
		}

		public Scheme getNext() {
			return next;
		}

		public void setNext(Scheme next) {
			this.next = next;
		}
		
		public String getCompositeStyle() {
			return compositeStyle;
		}
	}
}
