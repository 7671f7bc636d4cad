/*
 * Stand-in for JavaSteam's SteamConfiguration (see README): holds the HTTP client it is given. The
 * stand-in reads a local Steam folder, so nothing goes over HTTP.
 */
package in.dragonbra.javasteam.steam.steamclient.configuration;

import java.util.function.Consumer;

import okhttp3.OkHttpClient;

public class SteamConfiguration {
    final OkHttpClient httpClient;

    SteamConfiguration(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public static SteamConfiguration create(Consumer<Builder> configure) {
        Builder builder = new Builder();
        configure.accept(builder);
        return new SteamConfiguration(builder.httpClient);
    }

    public static class Builder {
        OkHttpClient httpClient;

        public Builder withHttpClient(OkHttpClient client) {
            httpClient = client;
            return this;
        }
    }
}
