/*
 * Checks that every static id in AppResources' nested classes equals the same-named field of the
 * built R class of the same nested name, and that Robolectric can load the app's string and
 * drawable resources.
 */
package com.brivotix.app

import android.app.Application
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppResourcesTest {
  @Test
  fun everyAppResourcesIdEqualsTheBuiltId() {
    var checked = 0
    for (type in AppResources::class.java.declaredClasses) {
      val built = Class.forName("com.brivotix.app.R$" + type.simpleName)
      for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) }) {
        assertEquals("${type.simpleName}.${field.name}", field.getInt(null), built.getField(field.name).getInt(null))
        checked++
      }
    }
    // A fixed total of 237 compared ids, so adding or dropping an id in AppResources fails the
    // test until this count changes.
    assertEquals(237, checked)
  }

  @Test
  fun robolectricLoadsTheAppResources() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals("Brivotix", app.getString(AppResources.string.app_name))
    assertNotNull(app.getDrawable(AppResources.drawable.dot))
  }
}
