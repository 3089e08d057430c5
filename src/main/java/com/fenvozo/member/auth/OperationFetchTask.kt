package com.fenvozo.member.auth

/** The member version reads the platform's operation state as the GUID one does. */
internal typealias OperationFetchTask = com.fenvozo.auth.GuidFetchTask
