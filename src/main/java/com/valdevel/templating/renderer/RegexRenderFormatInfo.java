/*
 * Holds a description of a renderer's input and output pattern text and hands it back unchanged.
 */
package com.valdevel.templating.renderer;

import com.valdevel.jmte.RenderFormatInfo;

/**
 * This support class assumes a regular expression pattern to describe the input and output pattern.
 * 
 *
 */
public class RegexRenderFormatInfo implements RenderFormatInfo {
	private final String pattern;

	public RegexRenderFormatInfo(String pattern) {
		this.pattern = pattern;
	}

	public String getRegexPatternDescription() {
		return pattern;
	}
}
