#version 120
// Depth pass fragment shader: fully transparent texels cast no shadow; the depth itself is
// written by the fixed depth output.

uniform sampler2D texture_sampler;

varying vec2 vTexCoord;

void main()
{
	vec4 color = texture2D(texture_sampler, vTexCoord);
	if (color.a < 0.01) {
		discard;
	}
	gl_FragColor = vec4(gl_FragCoord.z);
}
