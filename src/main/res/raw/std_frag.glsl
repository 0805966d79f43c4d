// Standard fragment shader of the framework (GLSL ES 1.00): lighting with up to four lights,
// front and back materials, four texture maps, procedural effects and text drawing.
precision mediump float;

struct Light
{
    bool enable;
    vec4 position;
    vec4 ambient;
    vec4 diffuse;
    vec4 specular;
    vec4 spotDirection;
    float spotCutoff;
    float spotExponent;
    float constantAttenuation;
    float linearAttenuation;
    float quadraticAttenuation;
};

struct Material
{
    vec4 ambient;
    vec4 diffuse;
    vec4 specular;
    vec4 emission;
    float shininess;
    float bumping;
    bool hasAmbientMap;
    bool hasDiffuseMap;
    bool hasOpacityMap;
    bool hasBumpMap;
    bool useDiffuseAsAmbient;
    bool useDiffuseAsBump;
};

uniform Light u_Lights[4];
uniform bool u_LightingEnable;
uniform bool u_LightModelTwoSideEnable;
uniform vec4 u_AmbientLightColor;
uniform Material u_MaterialFront;
uniform Material u_MaterialBack;

uniform sampler2D u_MaterialFrontAmbientMap;
uniform sampler2D u_MaterialFrontDiffuseMap;
uniform sampler2D u_MaterialFrontOpacityMap;
uniform sampler2D u_MaterialFrontBumpMap;

// Effect ordinals (com.evnoza.arnold.framework.gl.Effect); -1 is no effect.
uniform int u_MaterialFrontAmbientEffect;
uniform int u_MaterialFrontDiffuseEffect;
uniform int u_MaterialFrontOpacityEffect;
uniform int u_MaterialFrontBumpEffect;
uniform float u_EffectParameters[4];
uniform float u_NoiseScale;
uniform float u_NoisePatternScale;

uniform vec4 u_Color;
uniform bool u_DrawText;
uniform vec4 u_TextColor;

varying vec3 v_Position;
varying vec4 v_Color;
varying vec2 v_TexCoords;
varying vec3 v_Normal;
varying vec3 v_Tangent;

float noise(vec2 p)
{
    vec2 cell = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    float a = fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);
    float b = fract(sin(dot(cell + vec2(1.0, 0.0), vec2(12.9898, 78.233))) * 43758.5453);
    float c = fract(sin(dot(cell + vec2(0.0, 1.0), vec2(12.9898, 78.233))) * 43758.5453);
    float d = fract(sin(dot(cell + vec2(1.0, 1.0), vec2(12.9898, 78.233))) * 43758.5453);
    return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);
}

// Colour of a map channel: the procedural effect if one is set, else the texture.
vec4 channel(int effect, sampler2D map)
{
    if (effect == 0)
    {
        float n = noise(v_TexCoords * u_NoisePatternScale) * u_NoiseScale;
        return vec4(vec3(n), 1.0);
    }
    return texture2D(map, v_TexCoords);
}

vec4 lighting(Material material, vec3 normal, vec4 ambientColor, vec4 diffuseColor)
{
    vec4 color = material.emission + u_AmbientLightColor * ambientColor;
    vec3 eye = normalize(-v_Position);
    for (int i = 0; i < 4; i++)
    {
        if (!u_Lights[i].enable)
        {
            continue;
        }
        vec3 toLight = u_Lights[i].position.xyz;
        float attenuation = 1.0;
        if (u_Lights[i].position.w != 0.0)
        {
            toLight -= v_Position;
            float distance = length(toLight);
            attenuation = 1.0 / (u_Lights[i].constantAttenuation
                    + u_Lights[i].linearAttenuation * distance
                    + u_Lights[i].quadraticAttenuation * distance * distance);
        }
        toLight = normalize(toLight);
        if (u_Lights[i].spotCutoff < 180.0)
        {
            float spot = dot(-toLight, normalize(u_Lights[i].spotDirection.xyz));
            if (spot < cos(radians(u_Lights[i].spotCutoff)))
            {
                continue;
            }
            attenuation *= pow(max(spot, 0.0), u_Lights[i].spotExponent);
        }
        float diffuse = max(dot(normal, toLight), 0.0);
        vec4 term = u_Lights[i].ambient * ambientColor + diffuse * u_Lights[i].diffuse * diffuseColor;
        if (diffuse > 0.0)
        {
            float specular = pow(max(dot(normal, normalize(toLight + eye)), 0.0), material.shininess);
            term += specular * u_Lights[i].specular * material.specular;
        }
        color += attenuation * term;
    }
    return vec4(color.rgb, diffuseColor.a);
}

void main()
{
    if (u_DrawText)
    {
        float coverage = texture2D(u_MaterialFrontDiffuseMap, v_TexCoords).r;
        gl_FragColor = vec4(u_TextColor.rgb, u_TextColor.a * coverage);
        return;
    }

    vec4 base = u_Color * v_Color;
    if (!u_LightingEnable)
    {
        if (u_MaterialFront.hasDiffuseMap)
        {
            base *= channel(u_MaterialFrontDiffuseEffect, u_MaterialFrontDiffuseMap);
        }
        gl_FragColor = base;
        return;
    }

    bool back = u_LightModelTwoSideEnable && !gl_FrontFacing;
    Material material = back ? u_MaterialBack : u_MaterialFront;
    vec3 normal = normalize(v_Normal);
    if (back)
    {
        normal = -normal;
    }

    vec4 diffuseColor = material.diffuse;
    vec4 diffuseMap = vec4(1.0);
    if (material.hasDiffuseMap)
    {
        diffuseMap = channel(u_MaterialFrontDiffuseEffect, u_MaterialFrontDiffuseMap);
        diffuseColor *= diffuseMap;
    }
    vec4 ambientColor = material.ambient;
    if (material.useDiffuseAsAmbient)
    {
        ambientColor *= diffuseMap;
    }
    else if (material.hasAmbientMap)
    {
        ambientColor *= channel(u_MaterialFrontAmbientEffect, u_MaterialFrontAmbientMap);
    }
    if (material.hasBumpMap || material.useDiffuseAsBump)
    {
        vec4 bump = material.useDiffuseAsBump ? diffuseMap
                : channel(u_MaterialFrontBumpEffect, u_MaterialFrontBumpMap);
        vec3 bitangent = cross(normal, normalize(v_Tangent));
        vec3 offset = (bump.rgb * 2.0 - 1.0) * material.bumping;
        normal = normalize(normal + offset.x * normalize(v_Tangent) + offset.y * bitangent);
    }

    vec4 color = lighting(material, normal, ambientColor, diffuseColor);
    if (material.hasOpacityMap)
    {
        color.a *= channel(u_MaterialFrontOpacityEffect, u_MaterialFrontOpacityMap).r;
    }
    gl_FragColor = color;
}
