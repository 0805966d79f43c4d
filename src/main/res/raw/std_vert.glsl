// Standard vertex shader of the framework (GLSL ES 1.00). The uniform and attribute names are
// the ones in res/values/strings_framework.xml, which ShaderUtils hands to the framework.
precision mediump float;

uniform mat4 u_MVPMatrix;
uniform mat4 u_ModelViewMatrix;
uniform mat4 u_ProjectionMatrix;
uniform mat3 u_NormalMatrix;
uniform mat4 u_Bones[8];
uniform mat3 u_BoneNormals[8];

uniform bool u_HasColor;
uniform bool u_HasTexCoords;
uniform bool u_HasNormal;
uniform bool u_HasTangent;
uniform bool u_HasBoneIds;
uniform bool u_HasBoneWeights;

attribute vec4 a_Position;
attribute vec4 a_Color;
attribute vec2 a_TexCoords;
attribute vec3 a_Normal;
attribute vec3 a_Tangent;
attribute vec4 a_BoneIds;
attribute vec4 a_BoneWeights;

varying vec3 v_Position;
varying vec4 v_Color;
varying vec2 v_TexCoords;
varying vec3 v_Normal;
varying vec3 v_Tangent;

void main()
{
    vec4 position = a_Position;
    vec3 normal = u_HasNormal ? a_Normal : vec3(0.0, 0.0, 1.0);
    vec3 tangent = u_HasTangent ? a_Tangent : vec3(1.0, 0.0, 0.0);

    // Skinning: up to four bones a vertex, weighted; without weights the first bone counts whole.
    if (u_HasBoneIds)
    {
        vec4 weights = u_HasBoneWeights ? a_BoneWeights : vec4(1.0, 0.0, 0.0, 0.0);
        vec4 skinned = vec4(0.0);
        vec3 skinnedNormal = vec3(0.0);
        vec3 skinnedTangent = vec3(0.0);
        for (int i = 0; i < 4; i++)
        {
            int bone = int(a_BoneIds[i]);
            skinned += weights[i] * (u_Bones[bone] * position);
            skinnedNormal += weights[i] * (u_BoneNormals[bone] * normal);
            skinnedTangent += weights[i] * (u_BoneNormals[bone] * tangent);
        }
        position = skinned;
        normal = skinnedNormal;
        tangent = skinnedTangent;
    }

    v_Position = vec3(u_ModelViewMatrix * position);
    v_Color = u_HasColor ? a_Color : vec4(1.0);
    v_TexCoords = u_HasTexCoords ? a_TexCoords : vec2(0.0);
    v_Normal = normalize(u_NormalMatrix * normal);
    v_Tangent = normalize(u_NormalMatrix * tangent);

    gl_Position = u_MVPMatrix * position;
}
