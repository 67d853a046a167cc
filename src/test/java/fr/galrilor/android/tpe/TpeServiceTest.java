package fr.galrilor.android.tpe;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TpeServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void bindingTheServiceTellsTheClientItsConnection() throws Exception {
        PointOfSale pos = new PointOfSale(application, null).bind();

        assertEquals(Boolean.FALSE, pos.connected);
    }
}
