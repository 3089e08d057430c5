package com.fenvozo.base.network

class RequestTask(private val request: Request) {
    fun cancel() {
        // callMap is keyed by Request.hashCode(), which falls back to Any, so only this same
        // instance matches.
        val call = Network.callMap[request.hashCode()]
        // A null call means the request has not reached OkHttp yet, so it is removed from the
        // queue instead.
        if (call == null) {
            // Call 이 아직 OkHttp 에 전달되지 않았으므로 RequestQueue 에서 찾아서 삭제
            Network.getRequestQueue().cancelAll(request)
            return
        }
        call.cancel()
        Network.callMap.remove(request.hashCode())
    }
}
