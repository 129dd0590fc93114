// Stand-in (not the real library) for Expo's expo.modules.ReactNativeHostWrapper: delegates to the wrapped host.
// Only the members this project calls. No JS engine, so the ReactHost it makes has nothing in it.
package expo.modules;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private final ReactNativeHost host;

  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override
  public List<ReactPackage> getPackages() {
    return host.getPackages();
  }

  @Override
  public boolean getUseDeveloperSupport() {
    return host.getUseDeveloperSupport();
  }

  public static ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
    return new ReactHost() {};
  }
}
