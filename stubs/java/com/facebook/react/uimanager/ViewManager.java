// Stand-in for React Native's ViewManager (no view managers are supplied here).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
