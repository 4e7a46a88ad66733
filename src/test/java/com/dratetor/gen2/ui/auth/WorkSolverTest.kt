package com.dratetor.gen2.ui.auth

import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sign-up proof of work: the solver must find the number n ≤ maxNumber whose SHA-256 of
 * `salt + n` is the challenge, and give up on challenges it cannot search.
 */
@RunWith(RobolectricTestRunner::class)
class WorkSolverTest {

    /** The challenge a server would issue for [number], hashed independently of the solver. */
    private fun challengeFor(salt: String, number: Int, maxNumber: Int, algorithm: String = "SHA-256") =
        WorkChallenge(
            algorithm = algorithm,
            challenge = MessageDigest.getInstance("SHA-256").digest("$salt$number".toByteArray())
                .joinToString("") { "%02x".format(it) },
            maxNumber = maxNumber,
            salt = salt,
            signature = "signed-by-server",
        )

    @Test
    fun findsTheNumberAndCarriesTheChallengeBack() = runBlocking {
        // 4242 lies in the third batch of the search, so the batching must not skip it.
        val challenge = challengeFor("s4lt?", 4242, 50_000)
        val proof = WorkSolver.solve(challenge)
        assertEquals(WorkProof("s4lt?", 4242L, challenge.challenge, "signed-by-server"), proof)
        assertEquals(proof, WorkSolver.solveNow(challenge))
    }

    @Test
    fun findsTheEdgesOfTheRange() = runBlocking {
        assertEquals(0L, WorkSolver.solve(challengeFor("a", 0, 10))?.number)
        // The last allowed number is still searched.
        assertEquals(1999L, WorkSolver.solve(challengeFor("a", 1999, 1999))?.number)
        assertEquals(2000L, WorkSolver.solve(challengeFor("a", 2000, 2000))?.number)
    }

    @Test
    fun aNumberAboveTheMaximumIsNotFound() = runBlocking {
        assertNull(WorkSolver.solve(challengeFor("salt", 700, 699)))
    }

    @Test
    fun uppercaseChallengesAreAccepted() {
        val challenge = challengeFor("salt", 31, 100)
        assertEquals(31L, WorkSolver.solveNow(challenge.copy(challenge = challenge.challenge.uppercase()))?.number)
    }

    @Test
    fun challengesThatCannotBeSearchedGiveNull() = runBlocking {
        assertNull(WorkSolver.solve(challengeFor("salt", 5, 10, algorithm = "SHA-1")))
        val good = challengeFor("salt", 5, 10)
        assertNull(WorkSolver.solve(good.copy(challenge = good.challenge.drop(2))))
        assertNull(WorkSolver.solve(good.copy(challenge = "z" + good.challenge.drop(1))))
        assertNull(WorkSolver.solve(good.copy(maxNumber = -1)))
    }

    @Test
    fun sha256WordsMatchTheStandardDigest() {
        // FIPS 180-2 test vector for "abc", with the buffer longer than the part hashed.
        val out = IntArray(8)
        Sha256().hash("abcdef".toByteArray(), 3, out)
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            out.joinToString("") { "%08x".format(it) },
        )
    }
}
