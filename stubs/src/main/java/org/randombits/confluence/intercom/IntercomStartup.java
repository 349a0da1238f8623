// Stand-in for the vendor type org.randombits.confluence.intercom.IntercomStartup (RandomBits
// intercom): registers a plug-in's connection bundle when the plug-in starts; the registered
// bundles can be listed.
package org.randombits.confluence.intercom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class IntercomStartup implements InitializingBean, DisposableBean {
    private static final List<ConnectionBundle> BUNDLES = new CopyOnWriteArrayList<>();
    private ConnectionBundle bundle;

    protected abstract LocalIntercomListener createLocalIntercomListener();

    protected abstract ConnectionBundle createConnectionBundle();

    @Override
    public void afterPropertiesSet() {
        createLocalIntercomListener();
        bundle = createConnectionBundle();
        if (bundle != null) {
            BUNDLES.add(bundle);
        }
    }

    @Override
    public void destroy() {
        BUNDLES.remove(bundle);
    }

    public static List<ConnectionBundle> getBundles() {
        return BUNDLES;
    }
}
