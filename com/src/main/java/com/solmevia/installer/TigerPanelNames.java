package com.solmevia.installer;

/**
 * The names Tiger's installer panels are known by.
 * The panels refer to each other by the names that getName() returns.
 */
public interface TigerPanelNames
{
}
