#version 120
// Scene vertex shader. Geometry comes through the compatibility attributes (gl_Vertex,
// gl_Normal, gl_Color, gl_MultiTexCoord0); lighting is done in view space.

uniform mat4 projectionMatrix;
uniform mat4 viewMatrix;
uniform mat4 modelMatrix;
uniform mat4 lightSpaceMatrix;
// xy offset and zw scale applied to the texture coordinates.
uniform vec4 textureOffset;

varying vec3 vPosition;
varying vec3 vNormal;
varying vec2 vTexCoord;
varying vec4 vColor;
varying vec4 vLightSpacePosition;

void main()
{
	vec4 worldPosition = modelMatrix * gl_Vertex;
	vec4 viewPosition = viewMatrix * worldPosition;
	mat3 normalMatrix = mat3(viewMatrix * modelMatrix);
	vPosition = viewPosition.xyz;
	vNormal = normalMatrix * gl_Normal;
	vTexCoord = textureOffset.xy + gl_MultiTexCoord0.st * textureOffset.zw;
	vColor = gl_Color;
	vLightSpacePosition = lightSpaceMatrix * worldPosition;
	gl_Position = projectionMatrix * viewPosition;
}
