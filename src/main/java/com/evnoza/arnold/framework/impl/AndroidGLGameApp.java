/*
 * Game application that, in onCreate, builds an AssetsTexFactory over the inherited assets loader
 * and returns it from getTexFactory, which gives null before onCreate runs.
 */
package com.evnoza.arnold.framework.impl;

import com.evnoza.arnold.framework.AssetsLoader;
import com.evnoza.arnold.framework.gl.GLGameApp;
import com.evnoza.arnold.framework.gl.TexFactory;

import unnamed.AssetsTexFactory;

public class AndroidGLGameApp extends AndroidGameApp implements GLGameApp {
    public TexFactory texFactory;

    @Override
    public TexFactory getTexFactory() {
        return texFactory;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AssetsLoader assetsLoader = getAssetsLoader();
        texFactory = new AssetsTexFactory(assetsLoader);
    }
}
