/*
 * Checks that the login screen, built and started by Robolectric, opens with empty user and
 * password fields and with button labels taken from the string resources.
 */
package com.velvarex.velvarex;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import com.velvarex.velvarex.views.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void loginScreenShowsFieldsAndButtonsFromResources() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        EditText user = login.findViewById(R.id.valueLogin);
        EditText password = login.findViewById(R.id.valuePassword);
        Button logIn = login.findViewById(R.id.buttonLogin);
        Button register = login.findViewById(R.id.buttonRegister);

        assertEquals("", user.getText().toString());
        assertEquals("", password.getText().toString());
        // The labels are compared with the resource strings rather than literals, so the test
        // holds whatever text the resources give.
        assertEquals(login.getString(R.string.login), logIn.getText().toString());
        assertEquals(login.getString(R.string.register), register.getText().toString());
    }
}
