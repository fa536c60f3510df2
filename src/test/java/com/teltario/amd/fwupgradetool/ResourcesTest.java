/*
 * Checks that each public int field in R's nested classes resolves, through the packaged
 * resources, to the name package:type/field, so the committed R and the packaged resources agree
 * on every id.
 */
package com.teltario.amd.fwupgradetool;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The committed R and the resources that aapt packaged give each id the same name. */
    @Test
    public void packagedResourcesKeepTheIdsOfR() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // getResourceName throws NotFoundException for an unknown id, so a stale id fails
                // here too.
                assertEquals(R.class.getPackage().getName() + ":" + type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceName(field.getInt(null)));
                count++;
            }
        }
        // The fixed total makes an added or dropped resource fail the test.
        assertEquals(32, count);
    }
}
