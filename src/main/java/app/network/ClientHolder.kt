/*
 * Process-wide holder for a single HttpJsonClient.
 */
package app.network

object ClientHolder {

  /**
   * init must run before getClient, or the lateinit access throws; calling init again replaces the
   * client.
   */
  private lateinit var client: HttpJsonClient

  fun init(protocol: String, host: String, port: Int, path: String) {
    this.client = HttpJsonClient(protocol, host, port, path)
  }

  fun getClient(): HttpJsonClient = client
}
