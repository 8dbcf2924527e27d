#version 120
// Scene fragment shader: Phong lighting from a hemisphere sun light and up to MAX_LIGHTS point,
// spot and directional lights, with texture, normal map, shadow map and fog.
// material.lightingMode 0 draws the vertex colour unlit; any other value lights the material.
// Light types: 1 point, 2 spot, 3 directional; other types add nothing. Light positions and
// directions, like sunLight.direction (pointing towards the sun), are in view space.

const int MAX_LIGHTS = 15;

struct Material
{
	int lightingMode;
	vec3 ambient;
	vec3 diffuse;
	vec3 specular;
	float opacity;
	float reflectance;
	int hasTexture;
	int hasNormalMap;
};

struct SunLight
{
	vec3 skyColor;
	vec3 groundColor;
	vec3 direction;
	float intensity;
};

struct Light
{
	int type;
	vec3 color;
	vec3 position;
	float intensity;
	vec3 direction;
	// cosine of the spot cone half angle
	float cutoff;
	// constant, linear and quadratic terms
	float attenuation[3];
};

struct Fog
{
	int isactive;
	vec3 color;
	float density;
};

uniform sampler2D texture_sampler;
uniform sampler2D normalMap;
uniform sampler2D shadowMap;
uniform vec3 ambientLight;
uniform float specularPower;
uniform Material material;
uniform SunLight sunLight;
uniform Light lights[MAX_LIGHTS];
uniform Fog fog;
uniform int renderShadow;

varying vec3 vPosition;
varying vec3 vNormal;
varying vec2 vTexCoord;
varying vec4 vColor;
varying vec4 vLightSpacePosition;

// Perturbs the normal with the normal map, building the tangent frame from screen derivatives.
vec3 applyNormalMap(vec3 normal)
{
	vec3 dp1 = dFdx(vPosition);
	vec3 dp2 = dFdy(vPosition);
	vec2 duv1 = dFdx(vTexCoord);
	vec2 duv2 = dFdy(vTexCoord);
	vec3 dp2perp = cross(dp2, normal);
	vec3 dp1perp = cross(normal, dp1);
	vec3 tangent = dp2perp * duv1.x + dp1perp * duv2.x;
	vec3 bitangent = dp2perp * duv1.y + dp1perp * duv2.y;
	float scale = inversesqrt(max(dot(tangent, tangent), dot(bitangent, bitangent)));
	if (scale > 1e10) {
		return normal;
	}
	vec3 mapped = texture2D(normalMap, vTexCoord).xyz * 2.0 - 1.0;
	return normalize(mat3(tangent * scale, bitangent * scale, normal) * mapped);
}

// 1 where lit, 0.5 where the shadow map shows a closer occluder.
float shadowFactor(vec3 normal, vec3 toSun)
{
	vec3 projected = vLightSpacePosition.xyz / vLightSpacePosition.w * 0.5 + 0.5;
	if (projected.z > 1.0) {
		return 1.0;
	}
	float bias = max(0.005 * (1.0 - dot(normal, toSun)), 0.0005);
	float closest = texture2D(shadowMap, projected.xy).r;
	return projected.z - bias > closest ? 0.5 : 1.0;
}

void addLight(vec3 lightColor, float intensity, vec3 toLight, vec3 normal, vec3 toEye,
		inout vec3 diffuse, inout vec3 specular)
{
	float diffuseFactor = max(dot(normal, toLight), 0.0);
	diffuse += lightColor * intensity * diffuseFactor;
	vec3 reflected = reflect(-toLight, normal);
	float specularFactor = pow(max(dot(toEye, reflected), 0.0), specularPower);
	specular += lightColor * intensity * specularFactor * material.reflectance;
}

void main()
{
	vec4 baseColor = vColor;
	if (material.hasTexture == 1) {
		baseColor *= texture2D(texture_sampler, vTexCoord);
	}

	if (material.lightingMode == 0) {
		gl_FragColor = baseColor;
	} else {
		vec3 normal = normalize(vNormal);
		if (!gl_FrontFacing) {
			normal = -normal;
		}
		if (material.hasNormalMap == 1) {
			normal = applyNormalMap(normal);
		}
		vec3 toEye = normalize(-vPosition);
		vec3 diffuse = vec3(0.0);
		vec3 specular = vec3(0.0);

		vec3 toSun = normalize(sunLight.direction);
		float shadow = renderShadow == 1 ? shadowFactor(normal, toSun) : 1.0;
		// Hemisphere light: sky colour on faces turned to the sun, ground colour on the others.
		float hemisphere = 0.5 + 0.5 * dot(normal, toSun);
		diffuse += mix(sunLight.groundColor, sunLight.skyColor, hemisphere) * sunLight.intensity * shadow;
		vec3 sunSpecular = vec3(0.0);
		vec3 unusedDiffuse = vec3(0.0);
		addLight(sunLight.skyColor, sunLight.intensity, toSun, normal, toEye, unusedDiffuse, sunSpecular);
		specular += sunSpecular * shadow;

		for (int i = 0; i < MAX_LIGHTS; i++) {
			if (lights[i].intensity <= 0.0) {
				continue;
			}
			if (lights[i].type == 3) {
				addLight(lights[i].color, lights[i].intensity, normalize(-lights[i].direction), normal, toEye,
						diffuse, specular);
			} else if (lights[i].type == 1 || lights[i].type == 2) {
				vec3 toLight = lights[i].position - vPosition;
				float dist = length(toLight);
				toLight /= dist;
				float attenuation = lights[i].attenuation[0] + lights[i].attenuation[1] * dist
						+ lights[i].attenuation[2] * dist * dist;
				float intensity = lights[i].intensity / max(attenuation, 1e-4);
				if (lights[i].type == 2 && dot(-toLight, normalize(lights[i].direction)) < lights[i].cutoff) {
					intensity = 0.0;
				}
				addLight(lights[i].color, intensity, toLight, normal, toEye, diffuse, specular);
			}
		}

		vec3 color = baseColor.rgb * (material.ambient * ambientLight + material.diffuse * diffuse)
				+ material.specular * specular;
		gl_FragColor = vec4(color, baseColor.a * material.opacity);
	}

	if (fog.isactive == 1) {
		float dist = length(vPosition);
		float fogFactor = clamp(exp(-pow(fog.density * dist, 2.0)), 0.0, 1.0);
		gl_FragColor.rgb = mix(fog.color, gl_FragColor.rgb, fogFactor);
	}
}
