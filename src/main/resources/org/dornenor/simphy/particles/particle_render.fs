#version 120
// Particle fragment shader for point sprites: a round spot that fades from the centre. With
// distance d from the centre (0 to 1), alpha = falloff_mult * (1 - d^falloff_exp1)^falloff_exp2,
// multiplied by the sprite texture's alpha when use_texture is above 0.5. The colour is the vertex
// colour times color_mult.

uniform sampler2D texture;
uniform float use_texture;
uniform float falloff_exp1;
uniform float falloff_exp2;
uniform float falloff_mult;
uniform float color_mult;

void main()
{
	float d = min(length(gl_PointCoord * 2.0 - 1.0), 1.0);
	float alpha = falloff_mult * pow(1.0 - pow(d, falloff_exp1), falloff_exp2);
	if (use_texture > 0.5) {
		alpha *= texture2D(texture, gl_PointCoord).a;
	}
	gl_FragColor = vec4(gl_Color.rgb * color_mult, gl_Color.a * clamp(alpha, 0.0, 1.0));
}
