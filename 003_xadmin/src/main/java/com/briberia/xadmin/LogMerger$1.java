package com.briberia.xadmin;
