/*
 * Origins of association candidates; PERSONAL gets priority in ranking.
 */
package com.zenletra.ime

enum class AssociationSource { PERSONAL, ONLINE, DICTIONARY, MODEL, PHRASE }
