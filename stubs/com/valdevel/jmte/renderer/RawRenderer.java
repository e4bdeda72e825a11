// Stand-in for the template engine's type: the output is markup that the engine must not escape again.
package com.valdevel.jmte.renderer;

public interface RawRenderer {
}
