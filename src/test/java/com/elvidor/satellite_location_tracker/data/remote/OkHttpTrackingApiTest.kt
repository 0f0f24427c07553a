/*
 * Checks the OkHttp tracking client against MockWebServer: exact request lines, headers and JSON
 * bodies, how responses and failures map to ApiResult, and the metric recorded for each request.
 * The client reads its base URL through a provider lambda over a mutable field, so a test can
 * point later requests at another server or at an unreachable address. Each recorded metric is
 * appended to a shared list, which the tests use to check phases and result categories in call
 * order.
 */
package com.elvidor.satellite_location_tracker.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.ServerSocket
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpTrackingApiTest {
    private val server = MockWebServer()
    private val metrics = mutableListOf<RequestMetric>()
    /**
     * Mutable; the provider lambda reads it on every request.
     */
    private var baseUrl = server.url("/").toString()
    private val api = OkHttpTrackingApi(
        baseUrlProvider = BaseUrlProvider { baseUrl },
        client = OkHttpTrackingApi.defaultClient(),
        moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build(),
        metrics = object : RequestMetricsSink {
            override fun record(metric: RequestMetric) {
                metrics += metric
            }
        },
    )

    @After
    fun tearDown() = server.shutdown()

    /**
     * A response with a status and a raw body, used for both JSON and non-JSON bodies.
     */
    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /** Create and report on the wire (snake_case and one-letter keys, gzip, bearer), the base URL re-read, the report metric. */
    @Test
    fun createThenReportOnTheWire() = runBlocking {
        server.enqueue(json(201, """{"track_id":"t1","write_token":"tok","view_url":"http://v/t1"}"""))
        assertEquals(
            ApiResult.Success(CreateTrackResponse("t1", "tok", "http://v/t1")),
            api.createTrack(CreateTrackRequest("r1", 1700000000, "Hike")),
        )
        val create = server.takeRequest()
        assertEquals("POST /tracks", "${create.method} ${create.path}")
        // Field names go out in snake_case.
        assertEquals("""{"request_id":"r1","created_at":1700000000,"name":"Hike"}""", create.body.readUtf8())

        MockWebServer().use { moved ->
            moved.enqueue(json(200, """{"accepted":1,"duplicates":1,"server_time":5}"""))
            // Only the base URL changes; the next request must go to the moved server, under its
            // /api/ prefix.
            baseUrl = moved.url("/api/").toString()
            // p2 has no altitude or accuracy, and the expected JSON leaves out a and c for it.
            val points = listOf(CompactPoint("p1", 1700000001, 515000000, -1200000, 125, 48), CompactPoint("p2", 1700000002, 1, 2))
            assertEquals(
                ApiResult.Success(ReportPointsResponse(1, 1, 5)),
                api.reportPoints("t1", "tok", ReportPointsRequest(points = points)),
            )
            val report = moved.takeRequest()
            assertEquals("POST /api/tracks/t1/points", "${report.method} ${report.path}")
            assertEquals("Bearer tok", report.getHeader("Authorization"))
            assertEquals("gzip", report.getHeader("Content-Encoding"))
            val sent = report.body.readByteArray()
            // The body is gzip; decompressing it gives the compact JSON with one-letter keys and a
            // version field.
            val text = GZIPInputStream(sent.inputStream()).readBytes().decodeToString()
            assertEquals(
                """{"v":1,"p":[{"i":"p1","t":1700000001,"x":515000000,"y":-1200000,"a":125,"c":48},""" +
                    """{"i":"p2","t":1700000002,"x":1,"y":2}]}""",
                text,
            )
            val metric = metrics.last()
            assertEquals(listOf("create", "report"), metrics.map { it.phase })
            assertEquals(2, metric.pointCount)
            // The body is ASCII, so its character count equals its byte count. The metric's
            // uncompressed size is therefore the JSON length, and its compressed size is the
            // number of gzip bytes actually sent.
            assertEquals(text.length, metric.uncompressedBytes)
            assertEquals(sent.size, metric.compressedBytes)
            assertEquals("Success", metric.resultCategory)
        }
        // The first server saw only the create, which shows the report went to the new base URL.
        assertEquals(1, server.requestCount)
    }

    /** Rename is a PATCH of {"name"} and delete a DELETE, both on tracks/{id} with the bearer token. */
    @Test
    fun renameAndDelete() = runBlocking {
        // A 204 with no body counts as Success(Unit) for both calls.
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setResponseCode(204))
        assertEquals(ApiResult.Success(Unit), api.renameTrack("t1", "tok", RenameTrackRequest("Walk")))
        assertEquals(ApiResult.Success(Unit), api.deleteTrack("t1", "tok"))
        val rename = server.takeRequest()
        assertEquals("PATCH /tracks/t1 Bearer tok", "${rename.method} ${rename.path} ${rename.getHeader("Authorization")}")
        assertEquals("""{"name":"Walk"}""", rename.body.readUtf8())
        val delete = server.takeRequest()
        assertEquals("DELETE /tracks/t1 Bearer tok", "${delete.method} ${delete.path} ${delete.getHeader("Authorization")}")
    }

    /** 503 + Retry-After is retryable with its delay, a 4xx is not; a 2xx that does not parse is an invalid response. */
    @Test
    fun httpFailuresAndUnparseableBodies() = runBlocking {
        // Five responses, served in order to the five calls below.
        server.enqueue(json(503, "busy").setHeader("Retry-After", "120"))
        server.enqueue(json(404, """{"error":"unknown track"}"""))
        server.enqueue(json(200, """{"accepted":1}"""))
        server.enqueue(json(200, "<html>"))
        server.enqueue(json(200, ""))
        val request = ReportPointsRequest(points = listOf(CompactPoint("p1", 1, 2, 3)))
        val busy = api.reportPoints("t1", "tok", request) as ApiResult.Failure
        // A Retry-After of 120 seconds becomes 120,000 milliseconds.
        assertEquals(503 to 120_000L, busy.statusCode to busy.retryAfterMillis)
        assertTrue(busy.retryable)
        val missing = api.deleteTrack("t1", "tok") as ApiResult.Failure
        assertEquals(404, missing.statusCode)
        assertTrue(!missing.retryable)
        // A body missing required fields, an HTML body and an empty body each give an
        // invalid-response failure, even with status 200.
        repeat(3) {
            val bad = api.reportPoints("t1", "tok", request) as ApiResult.Failure
            assertEquals("Invalid response", bad.exceptionCategory)
        }
        // A metric is recorded for every call, failures included.
        assertEquals(listOf("HTTP 503", "HTTP 404") + List(3) { "Invalid response" }, metrics.map { it.resultCategory })
    }

    /** An unknown host is a DNS failure and a refused connection a Connection failure, both retryable. */
    @Test
    fun transportFailures() = runBlocking {
        // Binds a free port and then closes it, so a connection to that port is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The .invalid top-level domain never resolves, so the lookup fails.
        for ((url, category) in listOf("http://tracker.invalid/" to "DNS", "http://127.0.0.1:$closedPort/" to "Connection")) {
            baseUrl = url
            val failure = api.deleteTrack("t1", "tok") as ApiResult.Failure
            assertEquals(category, failure.exceptionCategory)
            assertTrue(failure.retryable)
        }
    }
}
