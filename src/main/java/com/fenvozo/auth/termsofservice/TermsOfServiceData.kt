package com.fenvozo.auth.termsofservice

/** One term of service; both versions use the one class (member's). */
typealias TermsOfServiceData = com.fenvozo.member.auth.termsofservice.TermsOfServiceData
