/*
 * Loads the standard vertex and fragment shader sources from raw resources and fills the framework
 * presettings of the given app with them. It also fills two tables of shader variable names and a
 * set of numeric shader limits, all read from string resources. Both methods read resources
 * through the app and write only into the object returned by getPresettings, keeping no state of
 * their own. Neither method calls the other, so the order in which they run is up to the caller.
 */
package com.callania.metronomewifi;

import android.content.res.Resources;

import com.evnoza.arnold.framework.Presettings;
import com.evnoza.arnold.framework.gl.OpenGL;
import com.evnoza.arnold.framework.gl.OpenGLExt;
import com.evnoza.arnold.framework.impl.AndroidGameApp;
import com.evnoza.arnold.framework.utils.IOUtils;

/**
 * Загружает данные шейдеров, настраивает глобальные параметры шейдеров в приложении.
 */
public class ShaderUtils {

    /**
     * Загружает исходные коды шейдеров из res/raw.
     *
     * @param androidGameApp основа игрового приложения.
     */
    public static void loadShaders(AndroidGameApp androidGameApp) {
        // Resources is taken once and used for both raw files, std_vert and std_frag.
        Resources res = androidGameApp.getResources();

        // IOUtils.loadText turns the whole raw stream into one String, so the shader source is
        // held in memory as text before it reaches presettings.
        String vertexShaderSourceCode =
                IOUtils.loadText(res.openRawResource(R.raw.std_vert));

        String fragmentShaderSourceCode =
                IOUtils.loadText(res.openRawResource(R.raw.std_frag));

        // Both sources are stored only after both have been read, so if reading the fragment file
        // fails, presettings receives neither of them from this call.
        Presettings presettings = androidGameApp.getPresettings();
        presettings.setVertexShaderSourceCode(vertexShaderSourceCode);
        presettings.setFragmentShaderSourceCode(fragmentShaderSourceCode);
    }

    /**
     * Настраивает глобальные параметры шейдеров в приложении.
     *
     * @param androidGameApp основа игрового приложения.
     */
    public static void configurateShaders(AndroidGameApp androidGameApp) {
        // Two separate holders are filled: the OpenGL one takes the base names and the OpenGLExt
        // one takes the extra names such as bones, text drawing, noise and effects. Each field
        // must be set on the holder that declares it.
        final OpenGL.ShadersVariablesNames glShadersVariablesNames =
                new OpenGL.ShadersVariablesNames();

        final OpenGLExt.ShadersVariablesNames glShadersVariablesNamesExt =
                new OpenGLExt.ShadersVariablesNames();

        // Each role gets its identifier text from a string resource, so a variable renamed in the
        // shader source needs only its string resource changed, not this code.
        glShadersVariablesNames.MVPMatrix =
                androidGameApp.getString(R.string.mvp_matrix_name);
        glShadersVariablesNames.ModelViewMatrix =
                androidGameApp.getString(R.string.model_view_matrix_name);
        glShadersVariablesNames.ProjectionMatrix =
                androidGameApp.getString(R.string.projection_matrix_name);
        glShadersVariablesNames.NormalMatrix =
                androidGameApp.getString(R.string.normal_matrix_name);

        // Bone and bone-normal names go into the extended holder, not the base one.
        glShadersVariablesNamesExt.Bones =
                androidGameApp.getString(R.string.bones_name);
        glShadersVariablesNamesExt.BoneNormals =
                androidGameApp.getString(R.string.bone_normals_name);

        // Flag names tell the shader which vertex components are present. The bone id and bone
        // weight flags, along with the text and noise-scale names, belong to the extended holder.
        glShadersVariablesNames.HasColor =
                androidGameApp.getString(R.string.has_color_name);
        glShadersVariablesNames.HasTexCoords =
                androidGameApp.getString(R.string.has_tex_coords_name);
        glShadersVariablesNames.HasNormal =
                androidGameApp.getString(R.string.has_normal_name);
        glShadersVariablesNames.HasTangent =
                androidGameApp.getString(R.string.has_tangent_name);
        glShadersVariablesNamesExt.HasBoneIds =
                androidGameApp.getString(R.string.has_bone_ids_name);
        glShadersVariablesNamesExt.HasBoneWeights =
                androidGameApp.getString(R.string.has_bone_weights_name);
        glShadersVariablesNamesExt.DrawText =
                androidGameApp.getString(R.string.draw_text_name);
        glShadersVariablesNamesExt.NoisePatternScale =
                androidGameApp.getString(R.string.noise_pattern_scale_name);

        // Lighting names cover the global switches and colours, then the fields of each light:
        // position, colours, spot settings and the three attenuation terms.
        glShadersVariablesNames.LightingEnable =
                androidGameApp.getString(R.string.lighting_enable_name);
        glShadersVariablesNames.LightModelTwoSideEnable =
                androidGameApp.getString(R.string.light_model_two_side_enable_name);
        glShadersVariablesNames.Color =
                androidGameApp.getString(R.string.color_name);
        glShadersVariablesNamesExt.TextColor =
                androidGameApp.getString(R.string.text_color_name);
        glShadersVariablesNames.AmbientLightColor =
                androidGameApp.getString(R.string.ambient_light_color_name);
        glShadersVariablesNames.Lights =
                androidGameApp.getString(R.string.lights_name);
        glShadersVariablesNames.LightEnable =
                androidGameApp.getString(R.string.light_enable_name);
        glShadersVariablesNames.LightPosition =
                androidGameApp.getString(R.string.light_position_name);
        glShadersVariablesNames.LightAmbient =
                androidGameApp.getString(R.string.light_ambient_name);
        glShadersVariablesNames.LightDiffuse =
                androidGameApp.getString(R.string.light_diffuse_name);
        glShadersVariablesNames.LightSpecular =
                androidGameApp.getString(R.string.light_specular_name);
        glShadersVariablesNames.LightSpotDirection =
                androidGameApp.getString(R.string.light_spot_direction_name);
        glShadersVariablesNames.LightSpotCutoff =
                androidGameApp.getString(R.string.light_spot_cutoff_name);
        glShadersVariablesNames.LightSpotExponent =
                androidGameApp.getString(R.string.light_spot_exponent_name);
        glShadersVariablesNames.LightConstantAttenuation =
                androidGameApp.getString(R.string.light_constant_attenuation_name);
        glShadersVariablesNames.LightLinearAttenuation =
                androidGameApp.getString(R.string.light_linear_attenuation_name);
        glShadersVariablesNames.LightQuadraticAttenuation =
                androidGameApp.getString(R.string.light_quadratic_attenuation_name);
        // Material names cover the front and back material blocks and the fields inside each
        // block.
        glShadersVariablesNames.MaterialFront =
                androidGameApp.getString(R.string.material_front_name);
        glShadersVariablesNames.MaterialBack =
                androidGameApp.getString(R.string.material_back_name);
        glShadersVariablesNames.MaterialAmbient =
                androidGameApp.getString(R.string.material_ambient_name);
        glShadersVariablesNames.MaterialDiffuse =
                androidGameApp.getString(R.string.material_diffuse_name);
        glShadersVariablesNames.MaterialSpecular =
                androidGameApp.getString(R.string.material_specular_name);
        glShadersVariablesNames.MaterialEmission =
                androidGameApp.getString(R.string.material_emission_name);
        glShadersVariablesNames.MaterialShininess =
                androidGameApp.getString(R.string.material_shininess_name);
        glShadersVariablesNames.MaterialBumping =
                androidGameApp.getString(R.string.material_bumping_name);

        // Flags name whether each texture map is in use. The two use-diffuse-as options are
        // extended names.
        glShadersVariablesNames.MaterialHasAmbientMap =
                androidGameApp.getString(R.string.material_has_ambient_map_name);
        glShadersVariablesNames.MaterialHasDiffuseMap =
                androidGameApp.getString(R.string.material_has_diffuse_map_name);
        glShadersVariablesNames.MaterialHasOpacityMap =
                androidGameApp.getString(R.string.material_has_opacity_map_name);
        glShadersVariablesNames.MaterialHasBumpMap =
                androidGameApp.getString(R.string.material_has_bump_map_name);
        glShadersVariablesNamesExt.MaterialUseDiffuseAsAmbient =
                androidGameApp.getString(R.string.material_use_diffuse_as_ambient_name);
        glShadersVariablesNamesExt.MaterialUseDiffuseAsBump =
                androidGameApp.getString(R.string.material_use_diffuse_as_bump_name);

        // These map names exist only for the front material; none is set here for a back map.
        glShadersVariablesNames.MaterialFrontAmbientMap =
                androidGameApp.getString(R.string.material_front_ambient_map_name);
        glShadersVariablesNames.MaterialFrontDiffuseMap =
                androidGameApp.getString(R.string.material_front_diffuse_map_name);
        glShadersVariablesNames.MaterialFrontOpacityMap =
                androidGameApp.getString(R.string.material_front_opacity_map_name);
        glShadersVariablesNames.MaterialFrontBumpMap =
                androidGameApp.getString(R.string.material_front_bump_map_name);

        // Per-map effect names are all extended and, like the maps above, exist only for the front
        // material.
        glShadersVariablesNamesExt.MaterialFrontAmbientEffect =
                androidGameApp.getString(R.string.material_front_ambient_effect_name);
        glShadersVariablesNamesExt.MaterialFrontDiffuseEffect =
                androidGameApp.getString(R.string.material_front_diffuse_effect_name);
        glShadersVariablesNamesExt.MaterialFrontOpacityEffect =
                androidGameApp.getString(R.string.material_front_opacity_effect_name);
        glShadersVariablesNamesExt.MaterialFrontBumpEffect =
                androidGameApp.getString(R.string.material_front_bump_effect_name);

        // The noise scale is a different name from the noise pattern scale set earlier, and both
        // are read from their own resources.
        glShadersVariablesNamesExt.NoiseScale =
                androidGameApp.getString(R.string.noise_scale_name);
        glShadersVariablesNamesExt.EffectParameters =
                androidGameApp.getString(R.string.effect_parameters_name);

        // Vertex attribute names are set last among the names. Bone ids and weights are again
        // extended names.
        glShadersVariablesNames.AttributePosition =
                androidGameApp.getString(R.string.attribute_position_name);
        glShadersVariablesNames.AttributeColor =
                androidGameApp.getString(R.string.attribute_color_name);
        glShadersVariablesNames.AttributeTexCoords =
                androidGameApp.getString(R.string.attribute_tex_coords_name);
        glShadersVariablesNames.AttributeNormal =
                androidGameApp.getString(R.string.attribute_normal_name);
        glShadersVariablesNames.AttributeTangent =
                androidGameApp.getString(R.string.attribute_tangent_name);
        glShadersVariablesNamesExt.AttributeBoneIds =
                androidGameApp.getString(R.string.attribute_bone_ids_name);
        glShadersVariablesNamesExt.AttributeBoneWeights =
                androidGameApp.getString(R.string.attribute_bone_weights_name);

        // Both holders are handed over only after every field is filled. A getString failure
        // earlier leaves the names that presettings had before this call unchanged.
        Presettings presettings = androidGameApp.getPresettings();
        presettings.setShadersVariablesNames(glShadersVariablesNames);
        presettings.setShadersVariablesNamesExt(glShadersVariablesNamesExt);

        // Limits such as attribute, uniform, varying and texture unit counts are kept as strings
        // in resources and parsed into numbers here.
        final OpenGL.ShadersParameters shadersParameters = new OpenGL.ShadersParameters();

        // Integer.parseInt accepts only a plain decimal integer: for example, "16" becomes 16,
        // while " 16" or "16.0" throws NumberFormatException. If that happens, the names above are
        // already stored but the parameters are not.
        shadersParameters.VertexAttributesCount = Integer.parseInt(
                androidGameApp.getString(R.string.vertex_attributes_count));
        shadersParameters.VertexUniformVectorsCount = Integer.parseInt(
                androidGameApp.getString(R.string.vertex_uniform_vectors_count));
        shadersParameters.FragmentUniformVectorsCount = Integer.parseInt(
                androidGameApp.getString(R.string.fragment_uniform_vectors_count));
        shadersParameters.VaryingVectorsCount = Integer.parseInt(
                androidGameApp.getString(R.string.varying_vectors_count));
        shadersParameters.TextureImageUnitsCount = Integer.parseInt(
                androidGameApp.getString(R.string.texture_image_units_count));
        shadersParameters.VertexTextureImageUnitsCount = Integer.parseInt(
                androidGameApp.getString(R.string.vertex_texture_image_units_count));

        // Parameters are stored after all six counts parse, so presettings never receives a partly
        // filled parameter set.
        presettings.setShadersParameters(shadersParameters);
    }
}
