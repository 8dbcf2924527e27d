#version 120
// Skybox fragment shader: samples the cube map in the direction of the fragment.

uniform samplerCube samp;

varying vec3 vDirection;

void main()
{
	gl_FragColor = textureCube(samp, vDirection);
}
