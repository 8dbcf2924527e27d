#version 120
// Depth pass vertex shader: positions in the light's clip space; only depth is written.

uniform mat4 lightSpaceMatrix;
uniform mat4 modelMatrix;

varying vec2 vTexCoord;

void main()
{
	vTexCoord = gl_MultiTexCoord0.st;
	gl_Position = lightSpaceMatrix * modelMatrix * gl_Vertex;
}
