package com.welrerio.homeani;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the home (SEHomeActivity) in Robolectric, its host here, until its scene has
 * loaded, prints the scene's object tree and stops it. Left out of the normal test run; the
 * README's command runs it: mvn -B test -Dtest=HomeStart
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStart {
    @Test
    public void start() {
        HomeTestSupport home = HomeTestSupport.start();
        System.out.println("The home has loaded scene " + home.scene.mSceneName + ":");
        System.out.print(home.tree());
        home.stop();
    }
}
