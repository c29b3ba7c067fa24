// Stand-in for http4k-server-apache's ApacheServer (served only in a version that fails beside http4k 6):
// hands on to http4k-core's SunHttp server on the same port.
package org.http4k.server

class ApacheServer(port: Int) : ServerConfig by SunHttp(port)
