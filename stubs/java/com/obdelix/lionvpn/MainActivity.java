// TEMPORARY stand-in for the project's launcher MainActivity (src/excluded/.../MainActivity.java waits for Dashboard and PermissionActivity); delete this file when the real one joins the build.
package com.obdelix.lionvpn;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
}
