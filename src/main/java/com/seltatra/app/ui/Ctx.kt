/*
 * Holds the signed-in membership, its office, the membership lists and the nav controller, and
 * wraps navigation in two modes: go pushes a screen, tab swaps sections under home.
 */
package com.seltatra.app.ui

import androidx.navigation.NavHostController
import com.seltatra.app.data.Membership
import com.seltatra.app.data.Office
import com.seltatra.app.data.Role

class Ctx(
  val me: Membership,
  val office: Office,
  val nav: NavHostController,
  val invites: List<Membership>,
  val offices: List<Membership>,
) {
  val role get() = me.role
  val staff get() = me.role.isStaff
  val owner get() = me.role == Role.Owner
  /**
   * launchSingleTop stops a second copy of a route already on top.
   */
  fun go(route: String) = nav.navigate(route) { launchSingleTop = true }
  fun back() { nav.popBackStack() }
  /**
   * Pops back to home, saving the popped screens' state, then restores the target tab's saved
   * stack.
   */
  fun tab(route: String) = nav.navigate(route) {
    popUpTo("home") { saveState = true }
    launchSingleTop = true
    restoreState = true
  }
}
