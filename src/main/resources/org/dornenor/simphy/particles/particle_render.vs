#version 120
// Particle vertex shader: points in the fixed-function transform, with the vertex colour.

void main()
{
	gl_FrontColor = gl_Color;
	gl_Position = ftransform();
}
