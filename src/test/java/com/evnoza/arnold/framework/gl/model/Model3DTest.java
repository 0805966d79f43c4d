/*
 * Checks that a Model3D built with Model3DBuilder keeps its hierarchy, geometry, material link and
 * animation through save and load over byte streams. It also checks that a model holding a class
 * from outside the framework cannot make the round trip.
 */
package com.evnoza.arnold.framework.gl.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evnoza.arnold.framework.XYZ;
import com.evnoza.arnold.framework.gl.Material;

import org.junit.ComparisonFailure;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.List;

public class Model3DTest {

    /**
     * Saves to memory and loads from the same bytes, so each test sees only what the saved form
     * carries.
     */
    private static Model3D saveAndLoad(Model3D model) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        model.save(out);
        return Model3D.load(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void savedModelLoadsBackWithItsParts() throws IOException {
        Model3DBuilder builder = new Model3DBuilder("metronome").material(new Material("brass"));
        builder.unitName("Pendulum").areGroup().getCurrentUnit().setTranslation(0f, 5f, 0f);
        // Bob is a child of the Pendulum group, with one triangle whose vertices are (0,0,0),
        // (1,0,0) and (0,1,0).
        builder.unitName("Bob").parentName("Pendulum")
                .vertices(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0})
                .texCoords(new float[] {0, 0, 1, 0, 0, 1})
                .indices(new short[] {0, 1, 2})
                .areMesh();
        Mesh bob = (Mesh) builder.getCurrentUnit();
        new Materializer(bob).materialName("brass").setup();
        // The z rotation goes from 0 at key 0 to 90 at key 2, so interpolating at 1 should give
        // 45, as checked below.
        new Animator(bob).rotation().key(0f).z(0f).key(2f).z(90f).interpolate();

        Model3D loaded = saveAndLoad(builder.build());

        Group pendulum = loaded.findGroup("Pendulum");
        assertArrayEquals(new float[] {0f, 5f, 0f}, pendulum.translation_, 0f);
        Mesh loadedBob = (Mesh) pendulum.findUnit("Bob");
        assertEquals(2, loadedBob.getLevel());
        XYZ vertex = new XYZ();
        // Vertex index 2 is (0,1,0), so its y is 1.
        loadedBob.getRawVertexCoordinates(2, vertex);
        assertEquals(1f, vertex.y, 0f);
        // Loading joins the mesh to its material and builds its vertices.
        assertSame(loaded.materials_.get(0), loadedBob.material);
        assertTrue(loadedBob.hasVertices());
        XYZ rotation = new XYZ();
        assertTrue(loadedBob.getAnimation().interpolateRotation(1f, rotation));
        assertEquals(45f, rotation.z, 1e-4f);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loadRefusesClassesOutsideTheFramework() throws IOException {
        Model3D model = new Model3D("foreign");
        ((List<Object>) (List<?>) model.textureSubstitutions_).add(new ComparisonFailure("", "", ""));
        assertThrows(InvalidClassException.class, () -> saveAndLoad(model));
    }
}
