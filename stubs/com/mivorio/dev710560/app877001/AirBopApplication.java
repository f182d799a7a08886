package com.mivorio.dev710560.app877001;

import android.app.Application;

/**
 * Stand-in for the push library's Application base class, which no registry serves. It is a
 * plain Application: nothing registers for push messages.
 */
public class AirBopApplication extends Application {
}
