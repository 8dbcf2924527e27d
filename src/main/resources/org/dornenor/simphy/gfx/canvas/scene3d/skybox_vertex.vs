#version 120
// Skybox vertex shader: the cube around the camera, drawn with the view rotation only, so it
// stays centred on the eye. The cube's positions are the cube map lookup directions.

uniform mat4 projectionMatrix;
uniform mat4 modelViewMatrix;

varying vec3 vDirection;

void main()
{
	mat4 rotation = modelViewMatrix;
	rotation[3] = vec4(0.0, 0.0, 0.0, 1.0);
	vDirection = gl_Vertex.xyz;
	gl_Position = projectionMatrix * rotation * vec4(gl_Vertex.xyz, 1.0);
}
