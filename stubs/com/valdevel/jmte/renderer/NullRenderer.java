// Stand-in for the template engine's type: the engine calls the renderer for null values too.
package com.valdevel.jmte.renderer;

public interface NullRenderer {
}
