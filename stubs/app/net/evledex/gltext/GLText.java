// Stand-in for the OpenGL text renderer (outside code, not available here). OpenGLView only declares
// a field of this type and calls nothing on it, so the class is empty.
package net.evledex.gltext;

public class GLText {
}
