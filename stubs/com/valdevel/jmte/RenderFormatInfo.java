// Stand-in for the template engine's type: a marker for what a renderer's format accepts.
package com.valdevel.jmte;

public interface RenderFormatInfo {
}
