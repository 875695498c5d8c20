package com.welrerio.homeani.object3D;

import static org.junit.Assert.assertEquals;

import com.welrerio.homeani.SEVector.SERay;
import com.welrerio.homeani.SEVector.SEVector2i;
import com.welrerio.homeani.SEVector.SEVector3f;

import org.junit.Test;

/**
 * The camera's two mappings between pixels and the world, on a camera placed as the home scene's
 * row places it (looking along +y, z up) but off the origin.
 */
public class SECameraTest {

    @Test
    public void screenPointRayAndProjectionAgree() {
        SECamera camera = new SECamera(new SEVector3f(10, -20, 30), new SEVector3f(0, -1, 0),
                new SEVector3f(0, 0, 1), 60, 1, 2000);
        camera.setViewport(480, 800);

        int[][] pixels = { { 0, 0 }, { 479, 799 }, { 100, 650 }, { 400, 30 } };
        for (int[] p : pixels) {
            SERay ray = camera.screenCoordinateToRay(p[0], p[1]);
            for (float t : new float[] { 5, 400, 1500 }) {
                SEVector2i back = camera.worldToScreenCoordinate(ray.getLocation().add(ray.getDirection().mul(t)));
                assertEquals(p[0], back.getX());
                assertEquals(p[1], back.getY());
            }
        }

        // The centre's ray runs along the view direction, +y.
        SERay centre = camera.screenCoordinateToRay(240, 400);
        assertEquals(0, centre.getDirection().getX(), 1e-6);
        assertEquals(1, centre.getDirection().getY(), 1e-6);
        assertEquals(0, centre.getDirection().getZ(), 1e-6);

        // At the screen distance one unit is one pixel: the right edge's ray meets that plane
        // half the width to the right, and the top edge's half the height up (screen y grows
        // downward).
        float distance = (float) (480 / (2 * Math.tan(60 * Math.PI / 360)));
        assertEquals(-20 + distance, camera.getScreenLocation(1).getY(), 1e-3);
        SEVector3f right = onPlaneY(camera.screenCoordinateToRay(480, 400), -20 + distance);
        assertEquals(10 + 240, right.getX(), 1e-2);
        SEVector3f top = onPlaneY(camera.screenCoordinateToRay(240, 0), -20 + distance);
        assertEquals(30 + 400, top.getZ(), 1e-2);
    }

    private static SEVector3f onPlaneY(SERay ray, float y) {
        float t = (y - ray.getLocation().getY()) / ray.getDirection().getY();
        return ray.getLocation().add(ray.getDirection().mul(t));
    }
}
