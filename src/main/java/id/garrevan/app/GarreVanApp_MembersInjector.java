/*
 * Sets the sftpAccount field of a GarreVanApp from a provider passed to create. Each
 * injectMembers call takes one value from the provider's get() and passes it to the static setter.
 * The setter writes the field directly, so that field must stay visible within this package.
 */
package id.garrevan.app;

import dagger.MembersInjector;
import dagger.internal.Provider;

import id.garrevan.app.core.files.SftpAccount;

public final class GarreVanApp_MembersInjector implements MembersInjector<GarreVanApp> {
    private final Provider<SftpAccount> sftpAccountProvider;

    private GarreVanApp_MembersInjector(Provider<SftpAccount> sftpAccountProvider) {
        this.sftpAccountProvider = sftpAccountProvider;
    }

    @Override
    public void injectMembers(GarreVanApp instance) {
        injectSftpAccount(instance, sftpAccountProvider.get());
    }

    public static MembersInjector<GarreVanApp> create(Provider<SftpAccount> sftpAccountProvider) {
        return new GarreVanApp_MembersInjector(sftpAccountProvider);
    }

    public static void injectSftpAccount(GarreVanApp instance, SftpAccount sftpAccount) {
        instance.sftpAccount = sftpAccount;
    }
}
