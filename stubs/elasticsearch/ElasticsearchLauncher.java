/*
 * A launcher for the Elasticsearch server that a replica node (-Dtakamaka.replica=true), the
 * node's reindex command and the /listtransactions and /searchtransactions routes talk to on
 * localhost:9200. This starts Elasticsearch 7.15.2, the version of the node's client, from its
 * Maven Central jars inside this JVM: one node on 127.0.0.1, HTTP on port 9200, single-node
 * discovery, the netty4 transport plugin, its data in the folder given as argument (path.home; the
 * indexes go to its data/ folder). Build the class path once, then run it (it runs until stopped):
 *
 *     mvn -q -B -f stubs/elasticsearch/pom.xml dependency:build-classpath -Dmdep.outputFile=cp.txt
 *     java -cp "$(cat stubs/elasticsearch/cp.txt)" stubs/elasticsearch/ElasticsearchLauncher.java /tmp/es-home
 *
 * The refusal to run as root and the bootstrap checks belong to bin/elasticsearch only, so this
 * embedded node also runs as root. Tests call start(Path) in their own JVM.
 */

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchLauncher {

    /**
     * Starts the node with its home in the given folder and returns it once it answers on 9200.
     */
    public static Node start(Path home) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", home.toAbsolutePath().toString())
                .put("cluster.name", "takamaka-replica")
                .put("network.host", "127.0.0.1")
                .put("http.port", 9200)
                .put("discovery.type", "single-node")
                .build();
        // The constructor that takes plugin classes is protected, hence the subclass.
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "replica"),
                List.of(Netty4Plugin.class), true) {
        };
        node.start();
        return node;
    }

    public static void main(String[] args) throws Exception {
        Node node = start(Path.of(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }));
        System.out.println("Elasticsearch 7.15.2 started on 127.0.0.1:9200, home " + Path.of(args[0]).toAbsolutePath());
        Thread.currentThread().join();
    }
}
